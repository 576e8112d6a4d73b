/*
 * A progress monitor that ignores progress, completion and trace calls and only records
 * cancellation, held in an AtomicBoolean so a cancel from another thread is seen.
 */
package com.hcl.xtools.transform.tcjs.impl;

import com.hcl.xtools.transform.tcjs.api.IProgressMonitor;

import java.util.concurrent.atomic.AtomicBoolean;

public class DefaultProgressMonitor
implements IProgressMonitor
{
final AtomicBoolean canceled = new AtomicBoolean(false);

public void progress() {}

public boolean isCanceled()
{
return this.canceled.get();
}

public void completed() {}

public void cancel() {
this.canceled.set(true);
}

public void trace(String msg, Object... args) {}
}
