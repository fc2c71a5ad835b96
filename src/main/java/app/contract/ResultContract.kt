package app.contract

abstract class ResultContract<I, O>
