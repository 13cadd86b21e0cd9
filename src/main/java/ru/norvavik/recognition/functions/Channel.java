/*
 * Names the three colour channels R, G and B.
 */
package ru.norvavik.recognition.functions;

public enum Channel {
    R,
    G,
    B;
}
