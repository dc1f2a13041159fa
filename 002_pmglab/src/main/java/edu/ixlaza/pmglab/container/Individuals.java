package edu.ixlaza.pmglab.container;

public class Individuals {
}
