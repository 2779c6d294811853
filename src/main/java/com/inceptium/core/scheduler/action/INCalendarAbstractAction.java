package com.inceptium.core.scheduler.action;

import com.inceptium.core.scheduler.INNotification;
import com.inceptium.core.scheduler.INNotificationAction;

/**
 * An action that an app runs when a notification is due; an implementation has a public no-arg constructor.
 */
public abstract class INCalendarAbstractAction {

    /**
     * @return true when the action is done, false to run it again on a later pass
     */
    public abstract boolean execute(INNotificationAction action, INNotification notification);
}
