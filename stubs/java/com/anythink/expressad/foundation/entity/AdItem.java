package com.anythink.expressad.foundation.entity;

/**
 * Stand-in for the ad SDK's loaded ad item: only the type is used.
 */
public class AdItem {
}
