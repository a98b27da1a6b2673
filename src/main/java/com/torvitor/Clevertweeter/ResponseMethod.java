/*
 * Declares seven response style constants, two of them named as randomised options.
 */
package com.torvitor.Clevertweeter;

public enum ResponseMethod {
	Reply, Mention, RT, PlainWithOriginal, Plain, Randomise, RandomisePlain
}
