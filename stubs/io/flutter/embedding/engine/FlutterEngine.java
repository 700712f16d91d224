// Stand-in for the Flutter engine: it runs no Dart, it only carries the channels' messenger.
package io.flutter.embedding.engine;

import g.a.c.a.BinaryMessenger;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor h() {
        return dartExecutor;
    }

    public static class DartExecutor {
        private final BinaryMessenger messenger = new BinaryMessenger();

        public BinaryMessenger j() {
            return messenger;
        }
    }
}
