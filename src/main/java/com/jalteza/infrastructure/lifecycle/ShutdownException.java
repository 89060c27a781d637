/*
 * Carries any number of causes instead of one, for shutdown code that keeps going after failures
 * and reports them together. The constructor flattens nested ShutdownExceptions into one array,
 * getCause exposes only the first, and getCauses returns a copy of all of them. printStackTrace
 * prints each cause in turn, labelled "[i of n] - " when there are several, trimming the frames
 * each shares with the trace printed before it.
 */
package com.jalteza.infrastructure.lifecycle;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Signal that shutdown has failed. Multiple shutdown failures can be
 * grouped into a single ShutdownException using the appropriate constructor.
 */
public class ShutdownException extends RuntimeException {
  private static final Throwable[] EMPTY_THROWABLE_ARRAY = new Throwable[0];
  /**
   * Null when there are no causes; getCauses then returns the shared empty array.
   */
  private final Throwable[] causes;

  public ShutdownException() {
	this((List) null);
  }

  public ShutdownException(String message) {
	this(message, (List) null);
  }

  /**
   * A null cause becomes a list holding null, which the main constructor rejects with
   * IllegalArgumentException.
   */
  public ShutdownException(Throwable cause) {
	this(Collections.singletonList(cause));
  }

  public ShutdownException(List causes) {
	this(null, causes);
  }

  public ShutdownException(String message, Throwable cause) {
	this(message, Collections.singletonList(cause));
  }

  /**
   * Walks backwards so that splicing a nested exception's causes in at i never shifts entries not
   * yet visited; [A, S(B, C), D] becomes [A, B, C, D]. The nested causes were already flattened
   * when S was built, so one level is enough. A nested ShutdownException with no causes stays in
   * the list as itself.
   */
  public ShutdownException(String message, List causes) {
	super(message);
	if (causes == null || causes.size() == 0) {
	  this.causes = null;
	} else { // normalize
	  // create a copy
	  causes = new ArrayList(causes);

	  // replace all nested ShutdownExceptions
	  for (int i = causes.size() - 1; i >= 0; i--) {
		Object cause = causes.get(i);
		if (cause instanceof ShutdownException) {
		  Throwable[] nestedShutdownCauses = ((ShutdownException) cause).causes;
		  if (nestedShutdownCauses != null) {
			causes.remove(i);
			causes.addAll(i, Arrays.asList(nestedShutdownCauses));
		  }
		} else if (!(cause instanceof Throwable)) {
		  throw new IllegalArgumentException("list of causes contains a non-Throwable: "
			  + cause);
		}
	  }

	  // convert to an array
	  this.causes = (Throwable[]) causes.toArray(new Throwable[causes.size()]);
	}
  }

  /**
   * Causes are fixed at construction.
   */
  public Throwable initCause(Throwable cause) {
	throw new UnsupportedOperationException("cause must be set via constructor");
  }

  public Throwable getCause() {
	return causes == null || causes.length < 1 ? null : causes[0];
  }

  public Throwable[] getCauses() {
	return causes == null ? EMPTY_THROWABLE_ARRAY : causes.clone();
  }

  public void printStackTrace(PrintStream out) {
	// Synchronizes on the stream and flushes the wrapper, so the whole trace reaches the stream as
	// one block.
	synchronized (out) {
	  PrintWriter writer = new PrintWriter(out);
	  printStackTrace(writer);
	  writer.flush();
	}
  }

  public void printStackTrace(PrintWriter out) {
	synchronized (out) {
	  out.println(this);
	  StackTraceElement[] trace = getStackTrace();
	  for (int i = 0; i < trace.length; i++) {
		out.println("\tat " + trace[i]);
	  }

	  if (causes != null) {
		for (int i = 0; i < causes.length; i++) {
		  trace = printStackTraceAsCause(causes, i, out, trace);
		}
	  }
	}
  }

  /**
   * Compares frames from the ends of both traces: with 10 frames of which the last 5 match the
   * previous trace, m ends at 4, frames 0 to 4 are printed and then "... 5 more". Returns the most
   * recently printed trace, which becomes the comparison base for the next sibling cause.
   */
  private static StackTraceElement[] printStackTraceAsCause(Throwable[] throwables,
	  int index, PrintWriter out, StackTraceElement[] previousTrace) {
	Throwable throwable = throwables[index];
	StackTraceElement[] trace = throwable.getStackTrace();
	int m = trace.length - 1;
	int n = previousTrace.length - 1;
	while (m >= 0 && n >= 0 && trace[m].equals(previousTrace[n])) {
	  m--;
	  n--;
	}

	int framesInCommon = (trace.length - 1) - m;

	String prefix;
	// A single cause gets the standard "Caused by: " label; otherwise the label is e.g. "[2 of 3]
	// - ".
	if (throwables.length == 1) {
	  prefix = "Caused by: ";
	} else {
	  StringBuffer prefixBuf = new StringBuffer()
		  .append("[").append(index + 1).append(" of ").append(throwables.length).append("]")
		  .append(" - ");
	  prefix = prefixBuf.toString();
	}

	out.println(prefix + throwable);
	for (int i = 0; i <= m; i++) {
	  out.println("\tat " + trace[i]);
	}

	if (framesInCommon != 0) {
	  out.println("\t... " + framesInCommon + " more");
	}

	// Nested ShutdownExceptions print all of their causes; any other throwable follows its own
	// getCause chain.
	if (throwable instanceof ShutdownException) {
	  Throwable[] nestedShutdownCauses = ((ShutdownException) throwable).causes;
	  if (nestedShutdownCauses != null) {
		for (int i = 0; i < nestedShutdownCauses.length; i++) {
		  trace = printStackTraceAsCause(nestedShutdownCauses, i, out, trace);
		}
	  }
	} else {
	  Throwable ourCause = throwable.getCause();
	  if (ourCause != null) {
		trace = printStackTraceAsCause(new Throwable[] {ourCause}, 0, out, trace);
	  }
	}

	return trace;
  }
}
