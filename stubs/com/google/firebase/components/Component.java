// Stand-in for Firebase components' Component: only the value accessor ValueComponentFactory calls.
package com.google.firebase.components;

public final class Component {
    private Component() {
    }

    static Object access$7800(Object value) {
        return value;
    }
}
