/*
 * Page object for the test module: its properties take the values of the submitted form fields,
 * count() adds one to a per-instance call counter, and slow() blocks the request on two shared
 * latches so a test can hold it in progress. A test assigns both static latches before any request
 * reaches slow().
 */
package nga.servlet;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The page object of the test module "/t".
 */
public class TestPage {
	/**
	 * Counted down by slow(), so a waiting test learns that a request has reached the page.
	 */
	static CountDownLatch entered;

	/**
	 * Awaited by slow(); the test counts it down to let the held request finish.
	 */
	static CountDownLatch release;

	private String text;

	private int number;

	private BigDecimal amount;

	private Date day;

	/**
	 * Has no setter, so only count() changes it, adding one per call.
	 */
	private int calls;

	/**
	 * Fixed-size list of two rows, "a" then "b": rows cannot be added or removed, but each row's
	 * count can be set.
	 */
	private List<Line> lines = Arrays.asList(new Line("a"), new Line("b"));

	public void count() {
		calls++;
	}

	/**
	 * Holds the page until the test releases it.
	 */
	public void slow() throws InterruptedException {
		entered.countDown();
		// Waits at most ten seconds and ignores whether the latch opened, so after a timeout the
		// page simply returns.
		release.await(10, TimeUnit.SECONDS);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public Date getDay() {
		return day;
	}

	public void setDay(Date day) {
		this.day = day;
	}

	public int getCalls() {
		return calls;
	}

	public List<Line> getLines() {
		return lines;
	}

	public static class Line {
		private String name;

		private int count;

		Line(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}
}
