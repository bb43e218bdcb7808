// Stand-in for Firebase components: the container factories are given.
package com.google.firebase.components;

public interface ComponentContainer {
}
