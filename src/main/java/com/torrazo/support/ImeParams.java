package com.torrazo.support;

/**
 * Input method state handed on with a keyboard event; the client sends none of its own (null).
 */
public class ImeParams {
}
