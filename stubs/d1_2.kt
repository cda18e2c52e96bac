// Stand-in (DataStore): a store's cached state.
package downloader

abstract class d1_2
