// Stand-in for Flutter's engine (Flutter's embedding is served by no registry here): it runs no Dart
// and only carries the binary messenger that the channels are registered on.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
