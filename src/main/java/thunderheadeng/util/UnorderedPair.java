/*
 * A pair whose equality ignores order, so (a,b) equals (b,a). hashCode sums both hashes, so both
 * orders hash alike.
 */
package thunderheadeng.util;

public class UnorderedPair<A,B> extends Pair<A,B> {
	private static final long serialVersionUID = 7202304860688473830L;

	public UnorderedPair(A a, B b){ super(a, b); }
	
	public boolean equals(Object o){
		if(!(o instanceof UnorderedPair)) return false;
		@SuppressWarnings("rawtypes")
		UnorderedPair other = (UnorderedPair) o;
		return (v1.equals(other.v1) && v2.equals(other.v2)) || (v1.equals(other.v2) && v2.equals(other.v1));
	}
	
	public int hashCode(){
		return v1.hashCode() + v2.hashCode();
	}
}
