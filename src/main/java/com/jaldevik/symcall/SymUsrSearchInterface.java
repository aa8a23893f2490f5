package com.jaldevik.symcall;

//Communication Inteface with Other Fragments
interface SymUsrSearchInterface {
    /**
     * Returns true only when a matching row was found and scrolled to.
     */
    boolean onSearchQuery(String queryStr);
}
