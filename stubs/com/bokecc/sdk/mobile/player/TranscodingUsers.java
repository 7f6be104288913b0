// Stand-in for the CC-video SDK's list of accounts that may play still-transcoding videos. None is known, so it is empty.
package com.bokecc.sdk.mobile.player;

import java.util.Collection;
import java.util.HashSet;

public class TranscodingUsers {

    public static final Collection<String> userIds = new HashSet<String>();
}
