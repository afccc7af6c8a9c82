package com.lanviza.security;

/**
 * The encryption handle the screenshot manager hands to the legacy (Unity) capture path, which
 * draws no views and encrypts nothing itself; null when none is set at construction.
 */
public interface DataSecure {
}
