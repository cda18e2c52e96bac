// Stand-in (WorkManager): the state "constraints met".
package n1

class a_2 private constructor() { companion object { @JvmField val a = a_2() } }
