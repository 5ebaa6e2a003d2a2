/*
 * Minimal view contract: title, visibility and size-change notification.
 */
package unnamed;

public interface DisplayableView {

	public void sizeChanged(int width, int height);

	public String getTitle();

	public boolean isShown();
}
