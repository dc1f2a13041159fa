package edu.ixlaza.pmglab.container.bits;

public class LongBits {
}
