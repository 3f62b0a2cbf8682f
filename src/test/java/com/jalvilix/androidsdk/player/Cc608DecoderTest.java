package com.jalvilix.androidsdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** CEA-608 decoding: how pop-on and roll-up captions reach the 15 rows. */
@RunWith(RobolectricTestRunner.class)
public class Cc608DecoderTest {
  @Test
  public void popOnShowsAtTheEndOfCaptionAndRollUpScrollsOnCarriageReturn() {
    JalvilixCC608UI ui = new JalvilixCC608UI(Robolectric.buildActivity(Activity.class).setup().get(), null);
    Cc608Decoder decoder = new Cc608Decoder(ui);
    TextView[] rows = ui.getRows();
    // pop-on: load (sent twice, as control codes are), row 15, "AB" with parity bits: not shown yet
    decoder.decode(bytes(0xFC, 0x94, 0x20, 0xFC, 0x94, 0x20, 0xFC, 0x94, 0x70, 0xFC, 0xC1, 0xC2));
    assertEquals("", rows[14].getText().toString());
    // end of caption
    decoder.decode(bytes(0xFC, 0x14, 0x2F));
    assertEquals("AB", rows[14].getText().toString());
    // the other channel's bytes are not this channel's
    decoder.decode(bytes(0xFD, 0x14, 0x25, 0xFD, 0x58, 0x59));
    assertEquals("AB", rows[14].getText().toString());
    // roll-up of two rows: text shows as it comes; a carriage return moves the row up
    decoder.decode(bytes(0xFC, 0x14, 0x25, 0xFC, 0x43, 0x44));
    assertEquals("CD", rows[14].getText().toString());
    decoder.decode(bytes(0xFC, 0x14, 0x2D, 0xFC, 0x45, 0x46));
    assertEquals("CD", rows[13].getText().toString());
    assertEquals("EF", rows[14].getText().toString());
    // a language with no channel: no channel decodes the bytes that follow
    assertFalse(decoder.selectLanguage("xx"));
    decoder.decode(bytes(0xFC, 0x45, 0x46));
  }

  private static byte[] bytes(int... values) {
    byte[] bytes = new byte[values.length];
    for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
    return bytes;
  }
}
