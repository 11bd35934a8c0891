/*
 * Measures whole seconds between construction and an end time. elapsedUntil or elapsedUntilNow
 * must run first, since elapsedSeconds and elapsedSinceEnd dereference the end that they set.
 */
package unnamed;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ElapsedTimer {
	
	Date start;
	
	Date end;

	public long elapsedUntil( Date end ) {
		this.end = end;
		return elapsedSeconds();
	}
	
	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	public ElapsedTimer() {
		start = new Date();
	}
	
	public long elapsedUntilNow() {
		return elapsedUntil( new Date() );
	}

	public long elapsedSeconds() {
		long elapsedMillis = getEnd().getTime() - getStart().getTime();
		
		// Conversion truncates, so 1999 ms yields 1 second.
		return TimeUnit.MILLISECONDS.toSeconds(elapsedMillis);
	}

	public long elapsedSinceEnd() {
		long elapsedMillis = new Date().getTime() - getEnd().getTime();
		return TimeUnit.MILLISECONDS.toSeconds(elapsedMillis);
	}

	public boolean hasEnd() {
		return end != null;
	}
}
