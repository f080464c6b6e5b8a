/*
 * Runs a multi-page dialog in one SWT shell. Steps registered with addWizardStep are all built up
 * front by createContents, each on its own hidden composite, above a row of
 * Cancel/Back/Next/Finish buttons. Only one step is visible at a time. showStep swaps steps only
 * when the current one reports isComplete, calling onLeave and then onEnter and telling traversal
 * listeners. Back and Next go to whatever steps were last set through setPrevComposite and
 * setNextComposite, so subclasses or steps must keep those links current. Steps must be added
 * before createContents, and the button setters work only after it.
 */
package ca.pelvirex.util.swt.widgets;

import ca.pelvirex.util.swt.Displayable;
import ca.pelvirex.util.swt.events.TraversalDirection;
import ca.pelvirex.util.swt.events.WizardTraversalEvent;
import ca.pelvirex.util.swt.events.WizardTraversalListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public abstract class Wizard implements Displayable {

	private static Logger log = Logger.getLogger(Wizard.class);

	/**
	 * Listeners are called in the order added, and only for traversals that carry a direction, so
	 * the first display of a step raises no event.
	 */
	private Collection<WizardTraversalListener> traversalListeners = new ArrayList<WizardTraversalListener>();
	private Button nextButton;
	private Button backButton;
	private Button cancelButton;
	private Button finishButton;

	private List<WizardStep> steps = new ArrayList<WizardStep>();

	/**
	 * Keyed by each step's exact runtime class; adding a second step of the same class replaces
	 * its entry here, though both stay in steps.
	 */
	private Map<Class, WizardStep> stepByClass = new HashMap<Class, WizardStep>();

	private Composite topComposite;

	private WizardContext context = null;

	/**
	 * The step now shown; null until the first showStep, and it is the step whose isComplete gates
	 * every switch.
	 */
	private WizardStep visibleComposite;

	/**
	 * Next and Back navigate to these two links, and whether each is null decides if its button is
	 * enabled after a switch.
	 */
	private WizardStep nextComposite;

	private WizardStep prevComposite;

	protected Shell shell;

	private Display display;

	public String title;

	/**
	 * Only stores the display and title; no widget exists until createContents runs.
	 */
	public Wizard(Display disp, String title) {
		display = disp;
		this.title = title;
	}

	public Wizard(String title) {
		this(Display.getDefault(), title);
	}

	/**
	 * Lookup is by exact class, so asking with a superclass of a registered step, or a class never
	 * passed through addWizardStep, throws.
	 */
	public WizardStep getCompositeByClass(Class toFind) {
		WizardStep result = stepByClass.get(toFind);
		if (result == null)
			throw new RuntimeException(
					"Failed request for composite by class: "
							+ toFind.getName()
							+ ".  Perhaps the class should be added during initialization?");
		return result;
	}

	@Override
	public Shell createContents() {
		// This always replaces the context, so anything stored through getContext before
		// createContents is dropped.
		context = createContext();

		/* Window contents */
		shell = new Shell();
		shell.setLayout(new GridLayout());
		shell.setMinimumSize(350, 400);
		shell.setText(title);
		// The steps are built straight on the shell, which is the client composite.
		topComposite = shell;

		// Steps are laid out before the button row so the grid places every step composite above
		// it; steps added after this point are never built.
		layoutSteps();

		Composite buttonComposite = new Composite(shell, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		gridData.widthHint = 297;
		buttonComposite.setLayoutData(gridData);
		GridLayout gridLayout = new GridLayout();
		// Four columns keep the four buttons on one row; Cancel grabs the spare width, which keeps
		// it at the left and pushes the other three right.
		gridLayout.numColumns = 4;
		buttonComposite.setLayout(gridLayout);

		cancelButton = new Button(buttonComposite, SWT.NONE);
		cancelButton
				.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false));
		cancelButton.setText("&Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doCancelClick();
			}
		});
		backButton = new Button(buttonComposite, SWT.NONE);
		backButton.setText("< &Back");
		backButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doBackClick();
			}
		});
		nextButton = new Button(buttonComposite, SWT.NONE);
		// Pressing Enter in the shell activates Next.
		shell.setDefaultButton(nextButton);
		nextButton.setText("&Next >");
		nextButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doNextClick();
			}
		});
		finishButton = new Button(buttonComposite, SWT.NONE);
		finishButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false,
				false));
		finishButton.setText("&Finish");
		finishButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doFinishClick();
			}
		});

		// The first step is shown with a null direction, so no traversal event fires and its
		// onEnter receives a null source and direction; with no steps nothing is shown.
		if (steps.size() > 0)
			showStep(getFirstStep());
		/* Finish window contents */

		return shell;
	}

	/**
	 * Get the first wizard step in the list.
	 * 
	 * @return the step displayed when the wizard first starts.
	 */
	protected WizardStep getFirstStep() {
		return steps.get(0);
	}

	protected void doCancelClick() {
		shell.close();
	}

	protected void doNextClick() {
		showStep(getNextStep(), TraversalDirection.FORWARD);
	}

	protected WizardStep getNextStep() {
		return nextComposite;
	}

	protected WizardStep getPrevComposite() {
		return prevComposite;
	}

	protected void doBackClick() {
		showStep(getPrevComposite(), TraversalDirection.BACKWARD);
	}

	/**
	 * Runs the visible step's onLeave with no target and FORWARD, then onFinishClick. If onLeave
	 * throws, onFinishClick is skipped and the error is only logged. Neither completeness nor
	 * closing the shell is handled here.
	 */
	private void doFinishClick() {
		try {
			if (visibleComposite != null) {
				visibleComposite.onLeave(null, TraversalDirection.FORWARD);
			}
			onFinishClick();
		} catch (Exception e) {
			log.warn(
					"Caught exception leaving last composite: "
							+ visibleComposite.getClass().getName(), e);
		}
	}

	/**
	 * Subclasses should define what is done on finishing the wizard.
	 */
	protected abstract void onFinishClick();

	/**
	 * Subclasses can override this to supply their own WizardContext subclass.
	 */
	protected WizardContext createContext() {
		return new WizardContext();
	}

	public WizardContext getContext() {
		// Creates the context lazily, so it can be reached before createContents, though
		// createContents then replaces it.
		if (context == null)
			context = createContext();
		return context;
	}

	private void showStep(WizardStep composite) {
		showStep(composite, null);
	}

	/**
	 * A direction of null marks the initial display and suppresses the traversal event.
	 */
	private void showStep(WizardStep composite, TraversalDirection direction) {
		boolean okToSwitch = true;
		// An incomplete current step blocks the switch silently: nothing changes and nothing is
		// logged.
		if (visibleComposite != null)
			okToSwitch = visibleComposite.isComplete();

		if (okToSwitch) {
			WizardStep from = visibleComposite;
			WizardStep to = composite;
			try {
				if (visibleComposite != null) {
					// The old step's onLeave runs before it is hidden, so a step can still read
					// its own widgets while leaving.
					visibleComposite.onLeave(composite, direction);
					visibleComposite.getComposite().setVisible(false);
				}
				if (direction != null)
					notifyTraversal(new WizardTraversalEvent(this, from, to,
							direction));
				visibleComposite = composite;
				// Button states come from the prev/next links as they stand before the new step's
				// onEnter runs, and a later setter call does not refresh them.
				backButton.setEnabled(getPrevComposite() != null);
				nextButton.setEnabled(getNextStep() != null);
				// Finish is enabled only when every registered step, not only the visible one,
				// reports complete.
				finishButton.setEnabled(isComplete());
				composite.onEnter(from, direction);
				composite.getComposite().setVisible(true);
			} catch (Exception e) {
				log
						.warn("Caught exception showing composite: "
								+ composite.getClass().getName(), e);
				return;
			}
		}
	}

	/**
	 * The non-short-circuit &= calls isComplete on every step even after a false. For example,
	 * steps answering true, false, true give false after three calls, and an empty list gives
	 * true.
	 */
	protected boolean isComplete() {
		boolean allComplete = true;
		for (Iterator<WizardStep> i = steps.iterator(); i.hasNext();) {
			allComplete &= i.next().isComplete();
		}
		return allComplete;
	}

	public void addTraversalListener(WizardTraversalListener listener) {
		traversalListeners.add(listener);
	}

	private void notifyTraversal(WizardTraversalEvent event) {
		for (Iterator<WizardTraversalListener> i = traversalListeners.iterator(); i.hasNext();)
			i.next().onTraversal(event);
	}

	/**
	 * Every step gets its composite built on the shell and then hidden, so switching steps later
	 * only toggles visibility.
	 */
	protected void layoutSteps() {
		for (Iterator<WizardStep> i = steps.iterator(); i.hasNext();) {
			WizardStep step = i.next();
			step.createContents(this, topComposite);
			Composite composite = step.getComposite();
			composite.setVisible(false);
		}
	}

	/**
	 * Registration order sets the on-screen build order and which step getFirstStep returns.
	 */
	public void addWizardStep(WizardStep step) {
		steps.add(step);
		stepByClass.put(step.getClass(), step);
	}

	public void setPrevComposite(WizardStep prev) {
		this.prevComposite = prev;
	}

	public void setNextComposite(WizardStep composite) {
		this.nextComposite = composite;
	}

	/**
	 * Throws through getCompositeByClass if no step of that exact class was added.
	 */
	public void setPrevComposite(Class compositeClass) {
		setPrevComposite(getCompositeByClass(compositeClass));
	}

	public void setNextComposite(Class compositeClass) {
		setNextComposite(getCompositeByClass(compositeClass));
	}

	/**
	 * Touches the button directly, so it must be called on the UI thread and after createContents.
	 * The next showStep overwrites the state it sets.
	 */
	public void setNextEnabled(boolean enabled) {
		nextButton.setEnabled(enabled);
	}

	@Override
	public Shell getShell() {
		return this.shell;
	}

	public Composite getClientComposite() {
		return topComposite;
	}

	protected void addWizardSteps(List<WizardStep> constructSteps) {
		for (Iterator<WizardStep> i = constructSteps.iterator(); i.hasNext();)
			addWizardStep(i.next());
	}

	public Button getFinishButton() {
		return finishButton;
	}

	/**
	 * Queues the change on the default display's UI thread, so it can be called from any thread.
	 * It takes effect later, after pending UI work, and the next showStep can override it.
	 */
	public void setFinish(final boolean finishEnabled) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				finishButton.setEnabled(finishEnabled);
			}
		});
	}
}
