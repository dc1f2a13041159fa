package edu.ixlaza.pmglab.container;

public class LDPruner {
}
