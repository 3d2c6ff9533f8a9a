/*
 * Single no-argument action, invoked by callers as a callback.
 */
package uk.co.ee.soldatia.helpers.callbacks;

public interface SimpleCallback
{
	public void makeAction();
}
