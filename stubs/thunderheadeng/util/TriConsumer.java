// Stand-in for Thunderhead's shared library interface thunderheadeng.util.TriConsumer:
// an operation on three arguments that returns nothing.
package thunderheadeng.util;

@FunctionalInterface
public interface TriConsumer<A, B, C> {
	void accept(A a, B b, C c);
}
