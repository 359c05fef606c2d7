package com.sun.media.jai.codec;

/**
 * Stand-in for JAI 1.1's com.sun.media.jai.codec.TIFFDecodeParam (the JAI codec jar is on no served
 * registry). The job server sets no option on it; decoding takes the first page of the TIFF.
 */
public class TIFFDecodeParam {
}
