/*
 * Holds one ad source's id, name, URLs and error URLs; both lists start empty, so callers can
 * append without null checks.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

/**
 * Representation of VAST 'AdSource' element
 *
 */
public class AdSource
{
    public String id;
    public String name = null;
    public List<String> urls = null;
    public List<String> errorUrls = null;

    protected AdSource()
    {
        urls = new LinkedList<>();
        errorUrls = new LinkedList<>();
    }
}
