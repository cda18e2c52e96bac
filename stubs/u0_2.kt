// Stand-in (DataStore): the state of a closed store.
package downloader

object u0_2 : d1_2()
