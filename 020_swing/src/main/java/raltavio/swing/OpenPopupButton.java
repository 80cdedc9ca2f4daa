package raltavio.swing;

/**
 * Button that opens a pop-up pane.
 */
public class OpenPopupButton extends Button {
	public OpenPopupButton(OpenPopupAction action) {
		super(action);
	}

	/**
	 * @param text Button text
	 * @param factory Creates the pane
	 * @param openLocation SwingConstants side where the pane opens
	 */
	public OpenPopupButton(String text, PopupPaneFactory factory,
			int openLocation) {
		// this(...) has to come first, so the text is set after the action is installed.
		this(new OpenPopupAction(factory, openLocation));
		setText(text);
	}
}
