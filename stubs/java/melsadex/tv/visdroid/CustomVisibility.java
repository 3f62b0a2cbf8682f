// Stand-in for the visdroid visibility library (outside code, not served): the share of a view
// that is on screen and not covered by the given views.
package melsadex.tv.visdroid;

import android.graphics.Rect;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public final class CustomVisibility {
  private CustomVisibility() {}

  /** The visible share of a view, in percent of its whole area. */
  public static final class VisibleRect {
    public final int percentage;

    VisibleRect(int percentage) {
      this.percentage = percentage;
    }
  }

  /** The share of {@code view} on screen and outside every shown view of {@code occluders}. */
  public static VisibleRect computeVisibility(View view, List<? extends View> occluders) {
    Rect visible = new Rect();
    long area = (long) view.getWidth() * view.getHeight();
    if (area == 0 || !view.isShown() || !view.getGlobalVisibleRect(visible)) {
      return new VisibleRect(0);
    }
    List<Rect> covers = new ArrayList<>();
    for (View occluder : occluders) {
      Rect cover = new Rect();
      if (occluder != view && occluder.isShown() && occluder.getGlobalVisibleRect(cover) && cover.intersect(visible)) {
        covers.add(cover);
      }
    }
    long shown = (long) visible.width() * visible.height() - coveredArea(visible, covers);
    return new VisibleRect((int) (shown * 100 / area));
  }

  // The union of the covers: the grid of all their edges, each cell counted once if any cover holds it.
  private static long coveredArea(Rect bounds, List<Rect> covers) {
    TreeSet<Integer> xs = new TreeSet<>();
    TreeSet<Integer> ys = new TreeSet<>();
    xs.add(bounds.left);
    xs.add(bounds.right);
    ys.add(bounds.top);
    ys.add(bounds.bottom);
    for (Rect r : covers) {
      xs.add(r.left);
      xs.add(r.right);
      ys.add(r.top);
      ys.add(r.bottom);
    }
    Integer[] x = xs.toArray(new Integer[0]);
    Integer[] y = ys.toArray(new Integer[0]);
    long covered = 0;
    for (int i = 0; i + 1 < x.length; i++) {
      for (int j = 0; j + 1 < y.length; j++) {
        for (Rect r : covers) {
          if (r.left <= x[i] && x[i + 1] <= r.right && r.top <= y[j] && y[j + 1] <= r.bottom) {
            covered += (long) (x[i + 1] - x[i]) * (y[j + 1] - y[j]);
            break;
          }
        }
      }
    }
    return covered;
  }
}
