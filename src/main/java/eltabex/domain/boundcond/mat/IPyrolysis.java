package eltabex.domain.boundcond.mat;

import java.io.Serializable;
import java.util.List;

/**
 * How a material reacts when heated: a solid by its reactions (see
 * {@link SolidPyrolysis}), a liquid by evaporating (see
 * {@link LiquidPyrolysis}). Immutable; two are equal when they describe the
 * same reactions.
 */
public interface IPyrolysis extends Serializable {
	/** What each of the reactions yields. */
	List<ReacByproducts> getByproducts();
}
