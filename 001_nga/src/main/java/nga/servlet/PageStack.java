/*
 * Holds the pages of one browser window, with the last page as the current one. getPage creates a
 * first page when the stack is empty. savePage pushes a fresh page, and removePage never removes
 * the bottom page.
 */
package nga.servlet;

import java.util.LinkedList;

public class PageStack {
	private LinkedList<Page> stack = new LinkedList<Page>();

	public Page getPage() {
		if (stack.isEmpty()) {
			stack.addLast(new Page());
		}
		return stack.getLast();
	}

	public Page getPreviousPage() {
		if (stack.size() < 2) {
			return null;
		}
		return stack.get(stack.size() - 2);
	}

	public Page removePage() {
		if (stack.size() > 1) {
			return stack.removeLast();
		}
		return null;
	}

	public void savePage() {
		stack.addLast(new Page());
	}
}
