package eltabex.domain.geom;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import eltabex.domain.Composite;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public interface IObstruction extends ISurfObj {
	/**
	 * When set, the given obstruction will be split into two along its midplane for rasterization.
	 */
	int OPTION_THICKEN = 1;
	
	/**
	 * When set, allows the rasterizer to add a hole to this obstruction
	 */
	int OPTION_PERMIT_HOLE = 4;
	
	int OPTION_ALLOW_VENT = 8;
	
	int OPTION_BNDF_OBST = 16;
	
	int OPTION_OUTLINE = 32;
	
	int OPTION_REMOVABLE = 64;
	
	int ALL_OPTIONS = OPTION_THICKEN | OPTION_PERMIT_HOLE | OPTION_ALLOW_VENT | OPTION_BNDF_OBST | OPTION_OUTLINE | OPTION_REMOVABLE;
	
	int DEF_OPTIONS = OPTION_PERMIT_HOLE | OPTION_ALLOW_VENT | OPTION_BNDF_OBST | OPTION_REMOVABLE;
	
	Composite.IObjectProp bulkDensityProp = new Composite.AObjectProp<IObstruction, UnitDouble>(IObstruction.class) {
		@Override
		public void set(IObstruction object, UnitDouble value) {
			object.setBulkDensity(value);
		}

		@Override
		public Object get(IObstruction object) {
			return object.getBulkDensity();
		}
	};
	
	UnitDouble getBulkDensity();
	
	void setBulkDensity(UnitDouble d);
	
	void setOptions(int option, boolean value);
	
	boolean getOptions(int option);
	
	int getSetOptions();
	
	/**
	 * Intersects this obstruction with all the given holes, and returns a list
	 * containing the pair of all overlapping holes.
	 */
	List<Pair<IObstruction, IHole>> intersectHoles(Supplier<Collection<? extends IHole>> h);
	
	public static class OptionProp extends Composite.AObjectProp<IObstruction, Boolean> {
		private final int d_option;

		public OptionProp(int option) {
			super(IObstruction.class);
			this.d_option = option;
		}

		@Override
		public void set(IObstruction object, Boolean value) {
			object.setOptions(d_option, value);
		}

		@Override
		public Object get(IObstruction object) {
			return object.getOptions(d_option);
		}
	}
}
