/* Stand-in for the host program's HasDatabaseProperties: only what this project calls. */
package com.renlerex.sae.database;

/** What has properties kept in the host's database; here only the owner class of the user-defined relations. */
public interface HasDatabaseProperties {
}
