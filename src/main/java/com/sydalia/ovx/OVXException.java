package com.sydalia.ovx;

/**
 * Checked exception that only passes its detail message to Exception.
 */
public class OVXException 
extends Exception
{
    public OVXException(String detailMessage)
    {
        super(detailMessage);
    }
}
