package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TreeMenu extends ItemList {

	private Vector[] pages;

	// pairs of (level, selected index) for each opened submenu
	private IntStack indexStack = new IntStack(20);

	Stack nodeStack = new Stack();

	private int depth;

	public int currentLevel;

	int pendingMoves;

	public int pendingAction;

	private boolean ready = false;

	/**
	 * Creates the menu; level 1 is the root page.
	 * 
	 * @param texts
	 */
	public TreeMenu(Vector[] texts) {
		// Index 1 is the root page. pages needs at least two entries.
		pages = texts;
		indexStack.push(0);
		indexStack.push(0);
		nodeStack.push(null);
		currentLevel = 1;
		depth = 1;
		pendingAction = 0;
		pendingMoves = 0;

		super.setItems(pages[currentLevel]);
		ready = true;
	}

	public final void resetToRoot() {
		super.reset();
		// ready is set last in the constructor, so before that only super.reset() runs.
		if (!ready)
			return;
		indexStack.clear();
		indexStack.push(0);
		indexStack.push(0);
		nodeStack.removeAllElements();
		nodeStack.push(null);

		currentLevel = 1;
		depth = 1;
		pendingAction = 0;
		pendingMoves = 0;

		super.setItems(pages[currentLevel]);
	}

	/**
	 * Keeps the selection within the current page.
	 */
	private void clampSelection() {
		// Only the upper bound is clamped. A null or empty page is left as it is.
		if (pages[currentLevel] != null
				&& pages[currentLevel].size() > 0) {
			if (super.selected >= pages[currentLevel].size())
				super.selected = pages[currentLevel].size() - 1;

			pages[currentLevel].elementAt(super.selected);
		}
	}

	/**
	 * Opens or closes submenus as requested, then passes input to the list.
	 * 
	 * @return the list's result code
	 */
	public final int handleInput() {
		try {
		// open the submenu of the selected item
		if (pendingAction == 1) {
			pendingAction = 0;

			byte targetLevel;
			{
				Object o = pages[currentLevel].elementAt(selected);
				targetLevel = (o instanceof ItemInfo) ? ((ItemInfo) o).nextLevel : 0;
			}
			if (targetLevel > 0) {
				// The parent level and selection are pushed so that going back restores them.
				indexStack.push(currentLevel);
				indexStack.push(super.selected);
				nodeStack.addElement(pages[currentLevel]
						.elementAt(super.selected));
				depth++;

				currentLevel = targetLevel;

				ItemList menuItemList = this;
				super.selected = 0;
				menuItemList.setItems(pages[currentLevel]);

				clampSelection();

				// set up the window
				firstVisible = 0;
				lastVisible = span;

				clampScroll();
			}
		}
		int index;

		// go back up as many levels as requested
		do {
			// Each pass closes one level while pendingAction is -1. It is re-armed while
			// pendingMoves remains, and the final re-arm takes effect on the next call.
			if (pendingAction == -1) {
				pendingAction = 0;
				if (indexStack.count > 2) {
					depth--;
					index = indexStack.pop();
					currentLevel = indexStack.pop();
					nodeStack.pop();

					ItemList menuItemList = this;

					menuItemList.setItems(pages[currentLevel]);

					// An index equal to the size passes here and is then lowered by
					// clampSelection.
					if (index < 0 || index > pages[currentLevel].size()) // overflow
						menuItemList.selected = pages[currentLevel].size() - 1;
					else
						menuItemList.selected = index;
					index = 0;
					clampSelection();

					// set up the window
					menuItemList.firstVisible = 0;
					firstVisible = index;
					menuItemList.lastVisible = span;

					clampScroll();

				}
			}
			if (pendingMoves > 0) {
				pendingAction = -1;
				pendingMoves--;
			}
		} while (pendingMoves > 0);

		// Result 2 queues opening a submenu and 3 queues going back, both applied on the next
		// call. Other results and any exception return 0.
		index = super.handleInput();
		if (index == 1) {
			return 1;
		} else if (index == 2) {
			pendingAction = 1;
			return 2;
		} else if (index == 3) {
			pendingAction = -1;
			return 3;
		}

		return 0;
		} catch (Exception e) {
			return 0;
		}
	}

	public final void drawMenu(Listener listener, Graphics renderer, int height, int itemWidth) {
		super.paint(listener, renderer, height, -1, -1, itemWidth, -1);
	}

}
