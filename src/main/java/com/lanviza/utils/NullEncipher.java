package com.lanviza.utils;

import com.lanviza.utils.crypto.NoEncryptor;

/**
 * LanviZaImpl's name for {@link NoEncryptor}.
 */
public class NullEncipher extends NoEncryptor {
}
