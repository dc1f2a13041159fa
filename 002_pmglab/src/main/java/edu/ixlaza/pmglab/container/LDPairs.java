package edu.ixlaza.pmglab.container;

public class LDPairs {
}
