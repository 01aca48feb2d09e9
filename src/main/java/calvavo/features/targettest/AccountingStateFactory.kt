/*
 * Supplies a new, separate TargetTestAccounting each time it is invoked.
 */
package calvavo.features.targettest

private object AccountingStateFactory {
    operator fun invoke(): TargetTestAccounting = TargetTestAccounting()
}
