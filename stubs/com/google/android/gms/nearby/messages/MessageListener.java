// Stands in for Google Nearby Messages' MessageListener, used only as a field type.
package com.google.android.gms.nearby.messages;

public abstract class MessageListener {
}
