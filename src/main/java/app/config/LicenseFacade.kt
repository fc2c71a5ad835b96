package app.config

class LicenseFacade private constructor() {

	companion object {

		/**
		 * Returns null if initialization fails; after one success, every call returns a facade.
		 */
		fun create(token: String): LicenseFacade? {
			return if (LicenseController.initialize(token)) {
				LicenseFacade()
			} else {
				null
			}
		}
	}

	/**
	 *  Main method which should be called by integrators to
	 *  make sure provided token is valid
	 *
	 */
	fun getLicenseState(callback: LicenseCallback) {
		LicenseController.getLicenseState(callback)
	}
}
