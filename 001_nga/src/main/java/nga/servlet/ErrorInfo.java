/*
 * Collects the errors of one request: a map from field name to an Item holding a value and a
 * message, plus one overall message or exception and an error flag. Messages come from the
 * ModuleInfo by key and arguments. The first message wins: setMessage and add keep an earlier one,
 * and setException records the exception only while no message exists. getErrorMessage falls back
 * to the exception's message. Every setter and add marks the error flag, and nothing here clears
 * it.
 */
package nga.servlet;

import java.io.Serializable;
import java.util.HashMap;

import nga.servlet.config.ModuleInfo;

public class ErrorInfo extends HashMap<String, ErrorInfo.Item>{
	private static final long serialVersionUID = 1L;

	private ModuleInfo moduleInfo;

	private String errorMessage;

	private Throwable exception;

	private boolean error;

	public static class Item implements Serializable {
		private static final long serialVersionUID = 1L;
		private String name;
		private Object value;
		private String message;

		public Item(String name) {
			setName(name);
		}

		private void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public Object getValue() {
			return value;
		}
	}

	public ErrorInfo(ModuleInfo moduleInfo) {
		this.moduleInfo = moduleInfo;
	}

	/**
	 * An earlier message is kept, but the call still marks the error.
	 */
	public ErrorInfo setMessage(String key, Object ... args) {
		if (errorMessage == null) {
			errorMessage = moduleInfo.getMessage(key, args);
		}
		setError();

		return this;
	}

	public String getErrorMessage() {
		if (errorMessage == null && getException() != null) {
			return getException().getMessage();
		}

		return errorMessage;
	}

	public void setException(Throwable exception) {
		if (errorMessage == null) {
			this.exception = exception;
		}
		setError();
	}

	public Throwable getException() {
		return exception;
	}

	/**
	 * An item with no value or message still marks the error.
	 */
	public ErrorInfo add(String name) {
		add(new Item(name));

		return this;
	}

	public ErrorInfo add(String name, String value) {
		Item item = new Item(name);
		item.setValue(value);
		add(item);

		return this;
	}

	public ErrorInfo add(String name, String value, String key, Object ... args) {
		Item item = new Item(name);
		item.setValue(value);
		item.setMessage(moduleInfo.getMessage(key, args));
		add(item);

		return this;
	}

	/**
	 * An item with the same name replaces the earlier one. Because getErrorMessage also returns an
	 * exception's message, a recorded exception keeps the item's message from becoming the overall
	 * message.
	 */
	public ErrorInfo add(Item item) {
		put(item.getName(), item);
		if (getErrorMessage() == null && item.getMessage() != null) {
			errorMessage = item.getMessage();
		}
		setError();

		return this;
	}

	public Object getValue(String name) {
		Item item = get(name);
		if (item == null) {
			return null;
		}
		return item.getValue();
	}

	public ModuleInfo getModuleInfo() {
		return moduleInfo;
	}

	public boolean hasError() {
		return error;
	}

	public void setError() {
		this.error = true;
	}
}
