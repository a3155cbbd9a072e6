// Stand-in for the swipemenulistview library: only the members this app calls, written from its callers.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
