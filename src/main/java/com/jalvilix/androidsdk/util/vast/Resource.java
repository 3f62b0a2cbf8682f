package com.jalvilix.androidsdk.util.vast;

/**
 * Representation of VAST 'Resource' element
 *
 */
public interface Resource
{
}
