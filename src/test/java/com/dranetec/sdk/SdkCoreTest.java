/*
 * Checks extractPublishableKey: surrounding single or double quotes are removed, a quote inside
 * the key gives an empty result, and empty input stays empty.
 */
package com.dranetec.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SdkCoreTest {

    @Test
    public void extractPublishableKeyStripsSurroundingQuotesAndRejectsInnerOnes() {
        assertEquals("pk_live", SdkCore.extractPublishableKey("pk_live"));
        assertEquals("pk_live", SdkCore.extractPublishableKey("'pk_live'"));
        assertEquals("pk_live", SdkCore.extractPublishableKey("\"pk_live\""));
        assertEquals("", SdkCore.extractPublishableKey("pk'live"));
        assertEquals("", SdkCore.extractPublishableKey(""));
    }
}
