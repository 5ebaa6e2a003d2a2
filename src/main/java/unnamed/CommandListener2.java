package unnamed;

/**
 * Marker for screens that register themselves as second listener of a form
 * (BaseForm.setCommandListener2). It declares no methods: nothing calls any on it.
 */
public interface CommandListener2 {
}
