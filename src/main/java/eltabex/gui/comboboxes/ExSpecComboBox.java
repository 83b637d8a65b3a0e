package eltabex.gui.comboboxes;

import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;

/**
 * ExSpecComboBox extends PyroComboBox to handle ExSpec-specific rendering,
 * particularly what to do with IMPLICIT ExSpecs.
 * @see ExSpec, ExSpecList, PyroComboBox
 */
public class ExSpecComboBox extends PyroComboBox<ExSpec> {
	
	private static final long serialVersionUID = -8049427202501035063L;
	
	//*************************************************************************
	// Constructors, basic manipulation, component-specific overrides
	//*************************************************************************
	public ExSpecComboBox(ExSpecList manager) {
		super(manager, ExSpec.class);
	}
	
	public ExSpecComboBox(ExSpecList manager, ExSpec selection, String nullString) {
		super(manager, selection, nullString, ExSpec.class);
	}
	
	@Override
	public ExSpec getSelectedItem() {
		ExSpec exspec = (ExSpec)super.getSelectedItem();
		
		// Check that the ExSpec isn't null
		if(exspec != null) {
			// If it's not null, *and* it's of type 0 (IMPLICIT) *and* the
			// ExSpecList it's in has an instance with the same name,
			// then return that instance instead
			if(exspec.getType() == 0) {
				// Type 0 entries are swapped for the manager's entry of the same name, so callers
				// get the list's own instance.
				exspec = ((ExSpecList)getManager()).get(exspec.getName());
				
				// When the manager has no entry with that name, the selected entry itself is
				// returned instead of null.
				if(exspec == null)
					return (ExSpec)super.getSelectedItem();
			}
		}
		
		return exspec;
	}
}
