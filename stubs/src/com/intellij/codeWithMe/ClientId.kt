// Stand-in for the IDE's client id: the host has no remote clients.
package com.intellij.codeWithMe

class ClientId {
  companion object {
    val currentOrNull: ClientId?
      get() = null
  }
}
