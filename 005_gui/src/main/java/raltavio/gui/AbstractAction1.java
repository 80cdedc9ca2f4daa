package raltavio.gui;

/**
 * Action or listener with a literal title; error handling and resource
 * initialisation come from {@link BaseAction}.
 */
public class AbstractAction1 extends BaseAction {

    protected AbstractAction1() {
    }

    /**
     * The title goes to BaseAction unchanged.
     */
    protected AbstractAction1(String title) {
        super(title);
    }

}
