package sopc_ptf;

/**
 * Stand-in for the host's API (the system-builder CAD program is not part of
 * this project): the type through which the host calls a module's validator.
 */
public interface sopc_validator_interface {

	/** Returns the validator's messages (sopc_wizard.sopc_message objects). */
	Object validate_module(sopc_system sys, sopc_module mod);
}
