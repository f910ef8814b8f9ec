/*
 * Declares an empty marker type with no fields or behaviour of its own.
 */
package com.dranetec.sdk.events;

public class PushStartEvent {
}
