/*
 * Converts between text and named domain objects. Parsing looks the text up by name under the
 * category root, limited to the given type, and throws a ParseException at offset 0 when nothing
 * matches. Formatting writes back the object's name.
 */
package eltabex.gui;

import java.text.ParseException;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.INamed;

import thunderheadeng.gui.format.AFormat;

public class NamedObjFormat<T extends INamed> extends AFormat<T> {
	private static final long serialVersionUID = 4541730258179529518L;

	private final Class<T> d_type;
	private final Composite<? super T> d_categoryRoot;
		
	public NamedObjFormat(PyroMod mediator, Composite<? super T> categoryRoot, Class<T> type) {				
		d_type = type;
		d_categoryRoot = categoryRoot;		
	}	
	
	@Override
	protected T parse(String value) throws ParseException {		
		INamed item = d_categoryRoot.find(value, d_type, true);
				
		if(null == item) {
			final String errmsg = String.format(Intl.intl("Cannot find \"%s\"."), value);
			throw new ParseException(errmsg, 0);
		}			
		return (T) item;
	}

	@Override
	protected String toString(T item) {		
		return item.getName();
	}
}
