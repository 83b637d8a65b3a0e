package eltabex;

/**
 * The model EltaBex edits: everything written to one FDS input file.
 */
public class PyroMod {
	public PyroMod() {
	}
}
