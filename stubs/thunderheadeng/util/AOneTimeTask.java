// Stand-in for Thunderhead's shared library class thunderheadeng.util.AOneTimeTask: a change to
// a model that is run once and can't be taken back (e.g. an editor saving its fields into an
// object); undoing it leaves the model as it is.
package thunderheadeng.util;

public abstract class AOneTimeTask implements Task {
	/** A one-time task can't be undone: the model stays as the task left it. */
	@Override
	public void undo() {
	}
}
