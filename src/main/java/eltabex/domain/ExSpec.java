package eltabex.domain;

/**
 * A gas species that the model adds to FDS's background (FDS's SPEC
 * record): one of FDS's predefined species (see {@link ExSpecList#PREDEFINED})
 * or one the user defines. Its name is its FDS ID.
 */
public class ExSpec extends NamedPyroObject {
	private static final long serialVersionUID = 1L;

	/** A species of the given FDS ID. */
	ExSpec(String name) {
		super(name);
	}

	/** A new species defined like the given one (e.g. a predefined species). */
	public ExSpec(ExSpec def) {
		this(def.getName());
	}
}
