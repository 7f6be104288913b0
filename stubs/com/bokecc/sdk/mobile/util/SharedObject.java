// Stand-in for the CC-video SDK's shared-object type; InstanceHolder only keeps one, nothing reads its members.
package com.bokecc.sdk.mobile.util;

public class SharedObject {
}
