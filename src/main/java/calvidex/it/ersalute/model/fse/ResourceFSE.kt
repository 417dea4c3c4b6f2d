/*
 * Empty open base type that MenuItemFSE extends as a resource.
 */
package calvidex.it.ersalute.model.fse

open class ResourceFSE
