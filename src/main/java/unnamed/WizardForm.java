package unnamed;

/**
 * A step of a wizard (the subscription activation): MenuCommands.buildWizardMenu gives it Finish
 * on the last step, Continue otherwise; hideExit leaves Hide and Exit out of the last step.
 */
public class WizardForm extends BaseForm
{
	/**
	 * A new step counts as the last one (Finish) and shows Hide and Exit until these fields are
	 * changed.
	 */
	public boolean onLastStep = true;

	public boolean hideExit = false;

	public WizardForm(String title, FormStyle style)
	{
		super(title, style);
	}

	/**
	 * The screen whose soft keys carry the default command: the form itself.
	 */
	public ActiveScreen getSoftKeys()
	{
		return this;
	}
}
