/*
 * Declares an empty trait with no members, which other types can mix in.
 */
package com.calsatix.gestalt.container

trait Spec {

}
