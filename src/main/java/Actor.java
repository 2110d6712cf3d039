/**
 * Menu element of GameScreen.actors. GameScreen only creates and initialises its three elements;
 * nothing reads any state from them, so there is none to hold.
 */
public class Actor {
	/**
	 * Has nothing to set up: there is no state to initialise.
	 */
	public void init() {
	}
}
