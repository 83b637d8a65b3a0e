// Stand-in for Thunderhead's shared library interface thunderheadeng.units.IUnitType:
// a kind of quantity and the unit it is currently shown in; observers are told
// when the unit changes.
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.IObservable;

public interface IUnitType extends IObservable {
	Unit getUnit();
}
